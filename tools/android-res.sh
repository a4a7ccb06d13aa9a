#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes onto the class paths, res for linking) and runs Debian's aapt
# once to write every R class and target/resources.ap_ for Robolectric. Called by Maven at initialize.
set -euo pipefail
t=target
mkdir -p "$t/tmp" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
[ -f "$t/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer "$t/resources.ap_")" ] && exit 0
rm -rf "$t/aar" && mkdir -p "$t/aar/main" "$t/aar/test"
for kind in main test; do
  for f in "$t/aar-$kind"/*.aar; do
    d="$t/aar/$kind/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    into="$t/classes"; [ "$kind" = test ] && into="$t/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$into"; done
  done
done
res=() pkgs=()
for d in "$t"/aar/main/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res") && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d"/res/values/values.xml 2>/dev/null || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
