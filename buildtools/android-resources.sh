#!/usr/bin/env bash
# Debian's aapt (v1) builds R.java and resources.ap_ from src/main/res, src/main/assets and the res/ of every main AAR that
# android-deps unpacked, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
app=$PWD
root=$(cd .. && pwd)
aars=$root/android-deps/target/aar/main
out=$app/target/android
rm -rf "$out" "$app/target/generated-sources/r"; mkdir -p "$out/lib-res" "$app/target/generated-sources/r"
cp "$root/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
args=(-S "$root/src/main/res")
pkgs=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$out/lib-res/$name"
    args+=(-S "$out/lib-res/$name")
  fi
done
# aapt 10 does not know aapt2's <id name="x"/> nor android:lStar (API 31)
grep -rlZ '<id name=' "$out/lib-res" | xargs -0 -r sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g'
grep -rlZ 'name="android:lStar"' "$out/lib-res" | xargs -0 -r sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g'
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" "${args[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$app/target/generated-sources/r" \
  --extra-packages "$extra" -F "$out/resources.ap_"
cfg=$app/target/generated-test-resources/android/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.evvotor.learnielts
CFG
