; Event tile 1 (BEVE): a signpost.
method main
  mov v49 #0
  dec v49
  push "A signpost. The village lies north, the slime field south-east."
  push v49                      ; say: text, speaker npc (-1 none), look
  push #0
  call "main_say"
  call "main_return"            ; hands input back to the map
  ret
