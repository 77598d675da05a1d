#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the classpath and runs Debian's aapt,
# which writes R for the app and the libraries and the resource APK that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes
res=""
extra=""
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/classes; fi
    if [ -d "$d/res" ]; then
        # This aapt is older than the AARs: it knows ids only as <item type="id" .../>.
        find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res="$res -S $d/res"
    fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.lifecycle.runtime's R$id is part of the app's own sources.
    if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.lifecycle.runtime ]; then extra="$extra:$pkg"; fi
done
# framework-res (API 29) has no android:lStar.
sed -i '/"android:lStar"/d' $T/aar/core-*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${extra#:}" \
    -J $T/generated-sources/r -F $T/resources.apk
# core's code still reads ColorStateListItem_android_lStar: give it the lStar index.
grep -rl 'int ColorStateListItem_lStar ' $T/generated-sources/r | xargs sed -i -E \
    's/public static final int ColorStateListItem_lStar = ([0-9]+);/&\n        public static final int ColorStateListItem_android_lStar = \1;/'
