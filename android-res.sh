#!/bin/bash
# Runs after maven-dependency-plugin wrote target/aars.txt (the resolved AARs, ':'-separated).
# 1. unzips each AAR to target/aar/<name>/, patches its res/ for aapt v1, and puts its
#    classes.jar and libs/*.jar into target/classes (so they are on the compile and test class paths)
# 2. one aapt (v1) call: R.java for the app + the library package + every AAR with resources,
#    and the compiled resources target/resources.ap_
# 3. writes com/android/tools/test_config.properties for Robolectric's binary resource mode
# 4. copies src/main/java and stubs/ minus the files named in build-exclude.txt to target/main-sources,
#    the one source root that kotlinc and javac compile
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29; aapt cannot read android-all
LIB_PACKAGES=com.hhcoco.wangliang.mylibrary                      # our own extra R packages, ':'-separated
MIN_SDK=21 TARGET_SDK=30                 # what build.gradle would merge into the manifest
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)      # first -S wins: the app's own resources override the libraries'
pkgs=$LIB_PACKAGES
mapfile -t aars < <(tr ':' '\n' < $T/aars.txt | grep .)
for a in "${aars[@]}"; do
  d=$T/aar/$(basename "$a" .aar)/
  unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    # aapt v1 knows neither <id name=".."/> nor a format="" on an android: attr ...
    find "$d"res -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    # ... nor a forward reference @id/x to an id that is declared (@+id/x) later in the same file
    find "$d"res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d"res)
    pkgs+=:$(manifest_package "$d"AndroidManifest.xml)
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)

# "merged" manifest: add <uses-sdk> as Gradle would (without it Robolectric sees targetSdk 24, minSdk 0)
M=$T/AndroidManifest.xml
if grep -q '<uses-sdk' src/main/AndroidManifest.xml; then cp src/main/AndroidManifest.xml $M; else
  sed "0,/<application/s##<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />\n    <application#" \
    src/main/AndroidManifest.xml > $M
fi

aapt package -f -m --auto-add-overlay \
  -M $M "${res[@]}" "${assets[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$pkgs" \
  -F $T/resources.ap_

rm -rf $T/main-sources && mkdir -p $T/main-sources
cp -r src/main/java/. $T/main-sources/
[ -d stubs ] && cp -r stubs/. $T/main-sources/
grep -v '^#' build-exclude.txt | grep . | while read -r f; do rm -rf "$T/main-sources/$f"; done

P=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$P/$T/resources.ap_
android_merged_manifest=$P/$M
android_merged_assets=$P/src/main/assets
android_custom_package=$(manifest_package $M)
PROPS
