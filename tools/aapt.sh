#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes in target/classes,
# and links the app's resources with theirs through Debian's aapt: R classes for the app (top.dramerel.app) and each library package, the resource APK that
# Robolectric loads, and the test_config.properties that points Robolectric at it.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
for file in "$T"/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    mkdir -p "$T/aar/$name"
    (cd "$T/aar/$name" && jar xf "$file")
    if [ -f "$T/aar/$name/classes.jar" ]; then (cd "$T/classes" && jar xf "$T/aar/$name/classes.jar"); fi
done
res=() packages=()
for aar in "$T"/aar/*/; do
    name=$(basename "$aar")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        cp -r "$aar/res" "$T/aar-res/$name"
        # aapt 10 rejects <id name="..."/> in values files.
        grep -rl '<id name=' "$T/aar-res/$name" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$T/aar-res/$name")
    fi
    package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$package" ] && packages+=("$package")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package top.dramerel.app \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=top.dramerel.app
PROPS
