; Chest 1: two red potions and 100 gold, once (box label 1 = opened).
method main
  mov v49 #0
  dec v49
  call "map_getBoxId"
  mov v42 R
  push v42
  call "event_getBoxLabel"
  mov v40 R
  jne v40 #0 empty
  push #2                       ; gainProp: kind, id, amount, count
  push #1
  push #0
  push #2
  call "main_gainProp"
  push #100
  call "main_addMoney"
  push v42                      ; openBox: box, label; resumes at the lid's frame 2
  push #1
  call "map_openBox"
  push "You found two red potions and 100 gold."
  push v49
  push #0
  call "main_say"
empty:
  call "main_return"
  ret
