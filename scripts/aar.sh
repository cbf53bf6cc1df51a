#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so each AAR that
# copy-dependencies left in target/aar gives its classes.jar to target/classes. Debian's aapt
# then packages the app's manifest and resources with the AARs' resources, and the example
# assets that the tests share, into target/app.apk (the resource APK that Robolectric loads);
# the libraries' R classes, which they read at run time, are compiled into target/classes.
# The app's own R stays the hand-kept R.java.
set -euo pipefail
target=target
mkdir -p "$target/classes"
rm -rf "$target/aar-res" "$target/r"
mkdir -p "$target/aar-res" "$target/r"
res=() packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -p "$aar" classes.jar > "$target/classes.jar"
    unzip -qo -d "$target/classes" "$target/classes.jar"
    if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
        unzip -qo -d "$target/aar-res/$name" "$aar" 'res/*' AndroidManifest.xml
        # aapt v1 lacks the <id name=".."/> shorthand, and Debian's framework-res lacks android:lStar.
        find "$target/aar-res/$name/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
        res+=(-S "$target/aar-res/$name/res")
        packages+=("$(grep -o 'package="[^"]*"' "$target/aar-res/$name/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/test/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/r" -F "$target/app.apk"
javac -nowarn -d "$target/classes" $(for p in "${packages[@]}"; do echo "$target/r/${p//.//}/R.java"; done)
