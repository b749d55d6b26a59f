#!/usr/bin/env bash
# Build step that pom.xml runs before compiling: Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin copied, puts their classes.jar into the class
# folders, links the app's and the AARs' resources with Debian's aapt into R sources and a
# resource package, and tells Robolectric where that package and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of .aar files, $2: where their classes go
    mkdir -p "$2"
    for aar in "$t/aars/$1"/*.aar; do
        dir=$t/aars/unpacked-$1/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        fi
    done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

res=()
packages=()
[ -d src/main/res ] && res+=(-S src/main/res)
for dir in "$t"/aars/unpacked-main/*/; do
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand of newer AARs.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)
        # androidx.fragment's R class is src/main/java/androidx/fragment/R.java.
        [ "$package" != androidx.fragment ] && packages+=("$package")
    fi
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=gov.quarilor.library
EOF
