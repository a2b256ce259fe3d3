#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), from the project folder.
# Puts each unpacked AAR's classes.jar on the class path (target/classes), links the app's res
# with Capacitor's and the AARs' res through Debian's aapt, making R for every package that reads
# it, and merges the assets that Robolectric loads (src/test/resources/com/android/tools).
set -euo pipefail
cap="$1"
t=target
rm -rf "$t/res-libs" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/res-libs" "$t/assets" "$t/generated-sources/r"
res_args=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in "$t"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$t/aar/$name"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # The framework that aapt links against is Android 10's: drop the attributes it lacks,
        # and write <id> tags, which this aapt doesn't know, as items.
        cp -r "$aar/res" "$t/res-libs/$name"
        grep -rlE 'android:lStar|<id ' "$t/res-libs/$name" | xargs -r sed -i -E \
            -e '/android:lStar/d' -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' || true
        res_args+=(-S "$t/res-libs/$name")
    fi
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
cp -r "$cap/assets/." "$t/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
