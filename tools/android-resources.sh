#!/usr/bin/env bash
# Build step called by pom.xml with the build directory. Maven puts no AAR on a class path, so
# this unpacks the AARs that the pom copied to aar/main into classes and those to aar/test into
# test-classes, then has Debian's aapt make R (generated-sources/r) and the resource apk from
# src/main/res and the AARs' res, and points Robolectric at them through test_config.properties.
set -euo pipefail
target=$(realpath "$1")
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/lstar/res/values" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

sources=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$target/classes
  [ $scope = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; fi
    done
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      # aapt 1 takes an id in values only as <item type="id" .../>
      find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      sources+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done

# The AARs use android:lStar (API 31), which the framework apk (API 29) lacks: a tiny apk of
# package "android" declares it under its real ID.
echo '<manifest package="android"/>' > "$work/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$work/lstar/res/values/lstar.xml"
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$framework" -F "$work/lstar.apk"

aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${sources[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -I "$work/lstar.apk" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.taldazo.app.android
PROPERTIES
