#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, makes R with Debian's aapt for the app and
# each library package, and writes Robolectric's test config. Called by pom.xml (antrun).
# Arguments: the build directory, framework-res.apk.
set -e
out=$1; fw=$2
rm -rf "$out/aar/x" && mkdir -p "$out/aar/x" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/aapt"
res=(); pkgs=()
for kind in main test; do
  dest=classes; [ $kind = test ] && dest=test-classes
  for aar in $(find "$out/aar/$kind" -name '*.aar' 2>/dev/null | sort); do
    x="$out/aar/x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" 'AndroidManifest.xml' 'classes.jar' 'libs/*' 'res/*' -d "$x" 2>/dev/null || true
    for j in "$x/classes.jar" "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$out/$dest"; done
    [ $kind = main ] || continue
    if [ -d "$x/res" ]; then
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$x/res")
    fi
    pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" --extra-packages "$extra" -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.biteshequ.app
EOF
