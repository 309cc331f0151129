#!/usr/bin/env bash
# Part of the Maven build (generate-sources): puts each unpacked AAR's classes beside the app's,
# links the app's and the AARs' resources with Debian's aapt and writes Robolectric's
# test_config.properties. Arguments: the folder of the AAR files, the build folder (target/).
set -euo pipefail
aars=$1
target=$2
root=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res_copy=$target/aar-res
r_dir=$target/generated-sources/r
apk=$target/resources.ap_

mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$r_dir"
rm -rf "$res_copy" && mkdir -p "$res_copy"
packages=com.se.module.seidms:com.se.module.seprivacynotice:com.se.module.setermsofuse
res_args=(-S "$root/src/main/res")
for file in "$aars"/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aar-unpacked/$name
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" '*.class' -d "$target/classes"; fi
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # Android 10's aapt reads these AARs only after three rewrites, made in a copy.
    cp -r "$aar/res" "$res_copy/$name"
    find "$res_copy/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
    find "$res_copy/$name" -path '*/layout*/*.xml' -exec sed -i 's#@id/#@+id/#g' {} +
    res_args+=(-S "$res_copy/$name")
    package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    packages=$packages:$package
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
  -I "$framework" -J "$r_dir" --extra-packages "$packages" -F "$apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.valvador.WiserEnergySE
EOF
