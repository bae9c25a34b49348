#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies put the AARs in target/aars/<scope>/.
# Unpacks their classes onto the class paths, links all resources with aapt into R.java and
# target/resources.ap_, and writes the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/target X=$PWD/target/aars-x
rm -rf "$X" "$B/generated-sources/r"
mkdir -p "$X" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"

res=() pkgs=()
for aar in "$B"/aars/*/*.aar; do
  n=$(basename "$aar" .aar) d=$X/$n
  out=$B/classes
  [[ $aar == */test/* ]] && out=$B/test-classes
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] || continue
    unzip -qo "$j" -d "$out"
    unzip -Z1 "$j" | sed -n "/\.class$/s|$| $n|p" >> "$X/classes.txt"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [[ -d $d/res ]] && res+=(-S "$d/res")
done

dups=$(cut -d' ' -f1 "$X/classes.txt" | sort | uniq -d)
if [[ -n $dups ]]; then echo "classes in two AARs:"; grep -F "$dups" "$X/classes.txt"; exit 1; fi

# What this aapt (framework API 29) rejects: the <id name=".."/> shorthand, and android: attributes
# and resources that API 29 doesn't make public (all in -v31 resources except core's lStar).
find "$X" -path '*/res/values*' -name '*.xml' -exec perl -0pi -e '
  s!<id name="([^"]+)"\s*/>!<item type="id" name="$1"/>!g;
  s!<attr name="android:lStar"\s*/>!!g;
  s!<item name="android:(windowSplashScreen\w*|clipToOutline)">.*?</item>!!gs;
  s!<color name="\w+">\@android:color/system_\w+</color>!!g' {} +
{ grep -rlE '@android:(color|dimen)/system_' "$X"/*/res || true; } | xargs -r rm

sed 's/ android:usesPermissionFlags="[^"]*"//' src/main/AndroidManifest.xml > "$X/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$X/AndroidManifest.xml" \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd:)" -J "$B/generated-sources/r" -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=br.lanvotix.mounjarei
EOF
