#!/usr/bin/env bash
# Unpacks each AAR that Maven copied, puts its classes on the class path (target/classes), and has
# Debian's aapt make R for the app and the support libraries, and the resources.ap_ for Robolectric.
# Arguments: the AAR folder, the classes folder, the R sources folder, the resources.ap_ to write.
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4
res_dirs=()
for aar in $(find "$aars" -name '*.aar' | sort); do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
    fi
    if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unpacked" ]; then
        (cd "$classes" && jar xf "$dir/classes.jar")
        touch "$dir/.unpacked"
    fi
    if [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.v7.cardview:android.support.transition:android.support.graphics.drawable:android.support.coreui:android.support.fragment:android.support.v4:android.support.customview:android.support.drawerlayout:android.support.loader:android.support.mediacompat:android.support.asynclayoutinflater:android.support.coreutils:android.support.slidingpanelayout:android.support.swiperefreshlayout:android.support.v7.viewpager
