#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in
# target/aars, merges their classes into target/aar-classes, relocates the two jars that need it
# (kotlin-android-extensions for the unshaded compiler, the sticky headers library for androidx)
# and runs Debian's aapt, which makes R.java for the app and each library and the resource APK.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
jarjar() { java -cp "$T/tools/*" org.pantsbuild.jarjar.Main process "$1" "$2" "$3"; }

rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-classes" "$T/generated-sources/r"

echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > "$T/tools/kae.rules"
jarjar "$T/tools/kae.rules" "$T"/tools/kotlin-android-extensions-*[0-9].jar "$T/tools/kotlin-android-extensions-relocated.jar"
printf 'rule android.support.v7.widget.** androidx.recyclerview.widget.@1\nrule android.support.v4.util.** androidx.collection.@1\n' > "$T/tools/support.rules"

res_args=()
pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  if [[ "$aar" == */library-0.4.3.aar ]]; then
    jarjar "$T/tools/support.rules" "$d/classes.jar" "$d/classes-relocated.jar"
    mv "$d/classes-relocated.jar" "$d/classes.jar"
  fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/aar-classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 reads these forms of the aapt2 values files differently: fix the unpacked copies.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# The merged manifest: the build's placeholders filled in, as Gradle would; Robolectric reads it too.
sed 's/${applicationId}/com.raldetia.your/g' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FW" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/your.apk"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar, which aapt 1 does not make.
find "$T/generated-sources/r" -name R.java -exec perl -pi -e \
  's/(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)/$1 public static final int ColorStateListItem_android_lStar=$2;/' {} +
