; Event tile 3 (north of the start): a short flight east (toFly, a route at the flying step, toLand).
method main
  call "map_toFly"
  push "R3"                     ; setPlayerRoute: route, wait, face the way, end facing
  push #1
  push #1
  push #3
  call "map_setPlayerRoute"
  wait #12                      ; hovers a moment before landing
  call "map_toLand"
  call "main_return"
  ret
