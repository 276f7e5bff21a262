#!/usr/bin/env bash
# Builds src/main/java/GameState.java from gsparts/head.java and gsparts/parts/*.part (temporary,
# while several people write GameState at once). Run from anywhere in the checkout.
cd "$(git rev-parse --show-toplevel)" || exit 2
tmp=$(mktemp)
{ cat gsparts/head.java
  for p in core platform sound scene battle city quest shop; do
    [ -f gsparts/parts/$p.part ] && { echo; echo "    // ---- part: $p ----"; cat gsparts/parts/$p.part; }
  done
  echo "}"
} > "$tmp"
mv "$tmp" src/main/java/GameState.java
