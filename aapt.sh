# Unpacks the AARs (classes into target/classes), runs Debian's aapt over the app's and the AARs'
# res/ to make R (app and library packages) and target/resources.ap_, and writes Robolectric's
# test_config.properties for its default (binary) resource mode.
set -e
cd "$(dirname "$0")"
T=target; S=""; P=""
# AAR assets (e.g. the date picker's fonts) are merged into target/assets, as Android's build does.
rm -rf $T/assets; mkdir -p $T/assets
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  # unzip exits 11 when a jar holds nothing but META-INF
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." $T/assets/; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"; fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S -A $T/assets --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
# The first commit holds its own Manifest.java; drop the one aapt writes.
rm -f $T/generated-sources/r/com/evrario/Manifest.java
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.evrario
P
