#!/bin/bash
# Links src/main/AndroidManifest.xml, src/main/res and src/main/assets with the resources of every AAR that
# maven-dependency-plugin copied to target/aar, writes the R classes, puts each AAR's classes.jar into
# target/classes and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aars=$target/aar
out=$target/aar-unpacked
gen=$target/generated-sources/r
classes=$target/classes
mkdir -p "$out" "$gen" "$classes" "$target/test-classes/com/android/tools"

res_args=()
packages=com.zentebex.evo.android.playersdk.demoapp:com.zentebex.evo.android.playersdk.player:com.mapbox.services.android
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && { unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; }; done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages=$packages:$pkg
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/bonnbaskets.ap_" -J "$gen"
# the checked-in com.briderex.android.bonnbaskets.Manifest stays the only class of that name
rm -f "$gen/com/briderex/android/bonnbaskets/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/bonnbaskets.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.briderex.android.bonnbaskets
EOF
