#!/bin/sh
# Packages the app's and the AARs' resources with Debian's aapt into target/resources.ap_, writes
# the R classes of the library packages into target/generated-sources/r, and writes the
# test_config.properties through which Robolectric reads the packaged resources.
# The first commit's R.java files stay the app's own R classes: src/main/res/values/public.xml
# pins their ids, and aapt's R for the app's package is not kept.
set -e
cd "$(dirname "$0")/.."
out=target
aars=libs/target/aars
rm -rf $out/aar-res $out/generated-sources/r
mkdir -p $out/aar-res $out/generated-sources/r $out/generated-test-resources/com/android/tools
res_args=""
packages=""
for dir in $aars/*/; do
    name=$(basename "$dir")
    [ -d "$dir/res" ] || continue
    # aapt 1 reads <item type="id"/> but not <id/>, and framework-res (API 29) has no android:lStar.
    cp -r "$dir/res" $out/aar-res/$name
    find $out/aar-res/$name -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"/d' {} +
    res_args="$res_args -S $out/aar-res/$name"
    package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ]; then packages="$packages:$package"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res $res_args \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $out/generated-sources/r --extra-packages "${packages#:}" \
    -F $out/resources.ap_
rm -rf $out/generated-sources/r/ir
# androidx.core's compiled code reads ColorStateListItem_android_lStar: it falls back to app:lStar.
find $out/generated-sources/r -name R.java -exec sed -i -E \
    's/(public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);)/\1 public static \2int ColorStateListItem_android_lStar=\3;/' {} +
cat > $out/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ir.calrato.omidiptv.iptv_player.tv
PROPS
