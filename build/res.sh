#!/bin/bash
# Stands in for Android's Gradle plugin: puts the classes of the AARs in target/aar on the class path and
# links all res with aapt into target/app.apk and the R classes of Capacitor and the AARs.
set -e
cd target
mkdir -p classes generated-sources/r
res=(-S ../node_modules/@capacitor/android/capacitor/src/main/res) pkgs=com.getcapacitor.android
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] || continue
    # aapt refuses <id name="..."/> but takes the same id as an item.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/' "$dir/res/values/values.xml"
    res+=(-S "$dir/res") pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" --extra-packages "$pkgs" \
    -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J generated-sources/r
rm generated-sources/r/com/dalsara/app/R.java # the app's R is in src/main/java
