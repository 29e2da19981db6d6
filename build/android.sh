#!/usr/bin/env bash
# Puts the AndroidX artifacts of build/androidx.txt into target/classes, without transitive resolution,
# then makes R and the resource table with aapt; Robolectric finds both through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target/android
classes=$PWD/target/classes
mkdir -p "$t" "$classes/com/android/tools"
if [ ! -f "$t/fetched" ]; then
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
        grep -v '^#' build/androidx.txt | while read -r group version artifacts; do
            for a in $artifacts; do
                type=aar && [[ $a == *.jar ]] && type=jar
                echo "<dependency><groupId>$group</groupId><artifactId>${a%.jar}</artifactId><version>$version</version><type>$type</type>"
                echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
            done
        done
        echo '</dependencies></project>'
    } > "$t/pom.xml"
    mvn -q -B -f "$t/pom.xml" dependency:copy-dependencies -DoutputDirectory="$t/lib"
    for f in "$t"/lib/*; do
        if [[ $f == *.aar ]]; then
            d=$t/aar/$(basename "$f" .aar)
            mkdir -p "$d" && unzip -qq -o "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" || true
            f=$d/classes.jar
            # aapt1 reads neither the <id name=".."/> shorthand nor android:lStar, newer than its framework
            [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E -e 's/<id name="([^"]*)"\s*\/>/<item name="\1" type="id"\/>/g' \
                -e 's/ android:lStar="[^"]*"//g' -e '/name="android:lStar"/d' {} +
        fi
        unzip -q -o "$f" -d "$classes"
    done
    rm -f "$classes/module-info.class"
    # preference's resources need appcompat's; only its PreferenceManager is used, so they are left out
    rm -rf "$t"/aar/preference-*/res
    touch "$t/fetched"
fi

res=() packages=()
for d in "$t"/aar/*; do
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
rm -rf "$t/gen" && mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/gen" -F "$t/resources.ap_"
javac -nowarn -d "$classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" \
    > "$classes/com/android/tools/test_config.properties"
