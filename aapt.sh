#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar/{main,test}, puts their classes on the class path, and has Debian's aapt make R for
# the app and every library package, plus the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt $t/aar/x
res=() packages=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $(cd $t/aar/$scope && find . -name '*.aar' | sort); do
    [ $scope = test ] && [ -e "$t/aar/main/$aar" ] && continue
    dir=$t/aar/x/$(echo "${aar%.aar}" | tr '/' '_')
    unzip -qo "$t/aar/$scope/$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $scope = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    # androidx 1.0.0 repeats support 28's attrs; their R classes still come from --extra-packages.
    case "$aar" in ./androidx/*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
  done
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/aapt -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.app.fallguard
EOF
