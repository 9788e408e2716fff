#!/usr/bin/env bash
# Puts the Android libraries of android-deps.txt on Maven's class paths (Maven runs this first):
# fetches them without transitive resolution, unzips their classes into target/classes (test-only
# ones into target/test-classes), makes their R classes with Debian's aapt and tells Robolectric
# where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
[ -f "$t/android.done" ] && exit 0
mkdir -p "$t/deps/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/r"

{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  grep -v '^#' android-deps.txt | while IFS=: read -r g a v p; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$p</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$t/deps/pom.xml"
mvn -q -f "$t/deps/pom.xml" dependency:copy-dependencies -DoutputDirectory="$t/deps/files"

res=() pkgs=()
out=$t/classes
while IFS=: read -r g a v p; do
  case "$g" in "# test"*) out=$t/test-classes; continue;; "#"*) continue;; esac
  f=$t/deps/files/$a-$v.$p
  d=$t/deps/aar/$g.$a
  [ "$p" = jar ] && jars=("$f") || { unzip -qo "$f" -d "$d"; jars=("$d"/classes.jar "$d"/libs/*.jar); }
  for j in "${jars[@]}"; do
    [ ! -f "$j" ] || unzip -qo "$j" -d "$out"
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name="x"/> nor android:lStar (newer than framework-res)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's|<attr name="android:lStar"/>||g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < android-deps.txt
rm -rf "$t"/{,test-}classes/{module-info.class,META-INF/versions}

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J "$t/r" -F "$t/resources.apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$t/classes" $(find "$t/r" -name '*.java')

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.ixleria.huntgames
EOF
touch "$t/android.done"
