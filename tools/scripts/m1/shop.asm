; The shop building: two swords (weapon ids 1-2).
method main
  mov v49 #0
  dec v49
  push "Welcome to my shop."
  push v49
  push #0
  call "main_say"
  push #0                       ; toBuyMenu: kind, first id, last id, keep-running flag
  push #1
  push #2
  push #0
  call "main_toBuyMenu"
  call "main_return"
  ret
