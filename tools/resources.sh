#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aars (their
# classes into target/classes, test ones into target/test-classes), packs the app's resources with
# theirs and Capacitor's by Debian's aapt, and tells Robolectric where the packed resources are.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in $t/aars/*/*.aar; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  out=$t/classes
  case $a in */test/*) out=$t/test-classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $out; fi
  done
  if [ -s $d/R.txt ]; then pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml); fi
  if [ -d $d/res ]; then res+=(-S $d/res); fi
done
# aapt v1 reads neither the short <id name="x"/> nor android:lStar (API 31); an app attr named
# android_lStar keeps the field ColorStateListItem_android_lStar that androidx.core reads.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages $pkgs \
  -J $t/generated-sources/r -F $t/resources.ap_ -A $cap/assets
# The app's own R.java is the committed one.
rm $t/generated-sources/r/net/fenmeno/docs/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$cap/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=net.fenmeno.docs
END
