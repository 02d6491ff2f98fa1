#!/bin/bash
# Build step for Maven (pom.xml): unpacks the support-library aars that Maven copied to $1/aar,
# puts their classes into the classpath folder $2, makes R.java ($1/r) and the resource apk with
# Debian's aapt, and tells Robolectric where the manifest and the apk are.
set -e
gen=$1 out=$2 res=() pkgs=()
for aar in "$gen"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$out"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
main=$(cd "$(dirname "$0")/src/main" && pwd)
rm -rf "$gen/r" && mkdir -p "$gen/r" "$out/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen/r" -F "$gen/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.weldatec.x_os\n' \
  "$main/AndroidManifest.xml" "$gen/resources.ap_" > "$out/com/android/tools/test_config.properties"
