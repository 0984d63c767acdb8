#!/usr/bin/env bash
# Run by Maven in the initialize phase: unpacks the classes of the libraries that the pom copied to
# target/libs into target/classes, then links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/resources.apk (the apk that Robolectric loads) and generates the
# libraries' R classes. The app's own R.java is committed.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/lstar $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/lstar/res/values
res=()
for lib in $t/libs/*; do
  case $lib in
    *.jar) unzip -qo "$lib" -d $t/classes ;;
    *.aar)
      dir=$t/aar/$(basename "$lib" .aar)
      unzip -qo "$lib" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
      if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's <id name="x"/> form.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
      fi ;;
  esac
done
# androidx core refers to android:attr/lStar (API 31), which Debian's framework-res lacks.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar/lstar.apk \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.zxing.client.android \
  -F $t/resources.apk 2>$t/aapt.log || { cat $t/aapt.log >&2; exit 1; }
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galvarex.meallink.test\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
