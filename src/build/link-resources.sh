#!/bin/sh
# Build step, run by the pom in generate-sources as: link-resources.sh TARGET AAR_DIR R_DIR.
# Unpacks each AAR that copy-dependencies left in AAR_DIR, puts its classes on the class path
# (androidx.test ones on the test class path only), and links its resources with this module's by
# Debian's aapt, which writes com.biz.mybiz.R and each library's R into R_DIR, and
# TARGET/resources.ap_, the resource table that Robolectric reads.
set -e
target=$1 aars=$2 rdir=$3
res= pkgs=
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    case ${dir##*/} in
        androidx.test*) classes=$target/test-classes ;;
        *) classes=$target/classes
           if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
           pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$classes"; fi
    done
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" \
    -F "$target/resources.ap_" --extra-packages "${pkgs#:}"
