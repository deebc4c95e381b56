#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies puts in target/aar: their classes go to target/classes;
# Debian's aapt v1 packages the app's resources with theirs into target/app.apk (Robolectric
# loads it) and generates the libraries' R classes with the app's ids.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aars r
mkdir -p classes r aars
res=() packages=()
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qqo "$aar" -d "$dir" -x 'jni/*' 'prefab/*' 'headers/*' 2>/dev/null
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d classes -x 'META-INF/*' 2>/dev/null
  [ -d "$dir/res" ] || continue
  # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31).
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
    -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# com/garbelia/R.java is the project's own, in src/main/java.
rm -r r/com/garbelia
javac -nowarn -d classes $(find r -name '*.java')
