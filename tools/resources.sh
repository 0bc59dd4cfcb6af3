#!/bin/sh
# Unpacks the AARs (classes onto the class path, res/ to aapt), runs aapt once to make R and the
# packaged resources, and writes the file through which Robolectric finds them.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x
S=""; P=""
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar-x/$n
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -q -o "$f" -d "$d"; fi
  dest=$T/classes; case "$n" in *monitor-*|*espresso-*) dest=$T/test-classes;; esac
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $dest -x 'META-INF/*' || [ $? = 11 ]; fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then S="$S -S $d/res"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && P="$P:$pkg"
done
P="com.eldaren.email:app.res.generated:com.eldaren.email.utils.common:com.eldaren.email.ui.writer$P"
mkdir -p src/main/assets
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay \
  --extra-packages "$P" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -A src/main/assets -F $T/himail.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(pwd)/$T/himail.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=cn.eldaren.himail
P
