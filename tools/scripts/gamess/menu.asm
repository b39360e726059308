; The main menu: new game, help, volume, more games, exit.
method init
  push #5
  call "setMenuNum"
  push "Arrows or 2/4/6/8 walk, 5 or fire attacks, the right soft key pauses."
  call "setHelp"                ; the pause menu's help page
  ret
method main
  call "getSelect"
  mov v40 R
  jne v40 #0 help
  push #3
  call "setState"
  ret
help:
  jne v40 #1 volume
  push "A hero walks the land. Arrows or 2/4/6/8 walk, 5 or fire attacks, 0 opens the menu."
  call "setText"
  ret
volume:
  jne v40 #2 more
  push #8
  call "setState"
  ret
more:
  jne v40 #3 exit
  push "http://localhost/"
  push #1
  call "setMore"
  ret
exit:
  push #5
  call "setState"
  ret
method newGame
  call "clearMenu"
  call "main_initGame"
  call "map_initPlayer"
  push "/map/m1/m1.ini"
  call "map_loadMap"            ; resumes at the loader's step 5
  push "/map/m1/start.s"
  call "temp_toScript"          ; the map's entry script, back on temp_returnScript
  call "main_showMap"           ; lets the loader go past its step 9
  ret
