#!/bin/bash
# Unpacks every AAR that Maven copied to $T/aars, puts its classes into $T/classes, and
# compiles the app's resources with the AARs' into $T/resources.ap_, writing R.java for the
# app, for com.selrifen.v5 and for each library package.
set -e
cd "$(dirname "$0")"
# The build folder: Maven's (target unless -Dbuild.dir says otherwise).
T=$(realpath -m "${1:-target}")
args=(); pkgs=()
mkdir -p $T/classes
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -ao 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # A library whose R class the sources already hold (androidx.cardview) keeps that one.
  [ -n "$p" ] && [ ! -f "src/main/java/${p//.//}/R.java" ] && pkgs+=("$p")
done
rm -rf $T/classes/META-INF
mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "com.selrifen.v5:$extra" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.tortatix.zhuxian
P
