#!/usr/bin/env bash
# Run by Maven in generate-sources, in place of the Android Gradle plugin: puts the library AARs'
# classes on the class paths, makes R and the compiled resources with Debian's aapt, an R class for
# each library, and the config through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/unpacked
mkdir -p $t/aar/unpacked $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    # The test scope holds the main AARs too.
    [ $scope = test ] && [ -e $t/aar/main/$(basename "$aar") ] && continue
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $scope = main ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --output-text-symbols $t -F $t/resources.ap_

# Library code reads its own R: the names in its R.txt, with the ids aapt gave them above.
for dir in $t/aar/unpacked/*; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  mkdir -p $t/generated-sources/r/${pkg//.//}
  sort -s -k2,2 "$dir/R.txt" | awk -v pkg="$pkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); id[$2 " " $3] = v; next }
    $2 != type { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
    { print "        public static " $1 " " $3 " = " id[$2 " " $3] ";" }
    BEGIN { print "package " pkg ";\n\npublic final class R {" }
    END { if (type != "") print "    }"; print "}" }' $t/R.txt - > $t/generated-sources/r/${pkg//.//}/R.java
done

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=today.whatsfunny.forcestopnoroot
PROPS
