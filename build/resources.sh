#!/usr/bin/env bash
# Unpacks the AAR dependencies and makes R and resources.ap_ in the build directory with Debian's aapt.
set -euo pipefail
T=${1:-target}   # the build directory
R=${R_OUT:-$T}   # R_OUT: where R and resources.ap_ go (a resource check may point it elsewhere)
mkdir -p $T/classes $T/test-classes/com/android/tools $R/generated-sources/r
res=() pkgs=()
for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar) dir=$T/aar/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    out=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out -x 'META-INF/*' 2>/dev/null || true
    if [ -f "$T/aar/main/$name.aar" ] && [ -s "$dir/R.txt" ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $R/generated-sources/r -F $R/resources.ap_ ${extra:+--extra-packages $extra}
if [ "$R" = "$T" ]; then
    echo "android_resource_apk=$(cd $T && pwd)/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
fi
