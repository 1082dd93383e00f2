#!/usr/bin/env bash
# Stand-in server build step (run by Maven in generate-sources): the app's protobuf messages that
# the server encodes, as Java: the story message the tree holds as generated code, and protoc's
# output for the project's src/main/proto and for the server's own data layout.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
app=$base/../..
out=$base/target/generated-sources/app
rm -rf "$out"
mkdir -p "$out/quarivik/jeeoplus/pubsubstory"
cp "$app/src/main/java/quarivik/jeeoplus/pubsubstory/JeeOPlusStory.java" "$out/quarivik/jeeoplus/pubsubstory/"
if [ -d "$app/src/main/proto" ]; then
  mapfile -t protos < <(find "$app/src/main/proto" -name '*.proto' | sort)
  if [ ${#protos[@]} -gt 0 ]; then
    protoc -I "$app/src/main/proto" --java_out="$out" "${protos[@]}"
    protoc -I "$app/src/main/proto" -I "$base/src/main/proto" --java_out="$out" "$base"/src/main/proto/*.proto
  fi
fi
