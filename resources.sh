#!/usr/bin/env bash
# Run by the build with the AARs' paths: unpacks their classes into target/classes; aapt builds the resources of
# the app, Capacitor and the AARs, their R classes and the resource apk that Robolectric's test config names.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() packages=
for aar in "$@"; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name=…/> nor android:lStar (newer than its framework-res).
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e 's/android:lStar/lStar/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res "${res[@]}" \
  -A src/main/assets -A node_modules/@capacitor/android/capacitor/src/main/assets \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalretra.negocios\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
