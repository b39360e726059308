; Event tile 2: a scene, once (label 11).
method main
  mov v49 #0
  dec v49
  push #11
  call "event_getLabel"
  mov v40 R
  jne v40 #0 done
  push #11
  push #1
  call "event_setLabel"
  push #0                       ; isEnemyRun: enemies stand still during the scene
  call "map_isEnemyRun"
  push #1                       ; setBlackScreen: wait, on, height (of 320), step
  push #1
  push #40
  push #4
  call "map_setBlackScreen"
  push #1                       ; setViewToNpc: npc id, wait
  push #1
  call "map_setViewToNpc"
  push "R2L2"                   ; setNpcRoute: route, wait, face the way, end facing, npc id
  push #1
  push #1
  push #1
  push #1
  call "map_setNpcRoute"
  push #12
  call "map_tremorScreen"
  wait #12
  push #1                       ; subtitles: backdrop, no-skip, speed, no-wait, colour, text
  push #0
  push #2
  push #0
  push "ffffff"
  push "The ground trembles. Something stirs in the south-east."
  call "main_subtitles"
  push #1
  call "map_setViewToPlayer"
  push #1
  push #0
  push #40
  push #4
  call "map_setBlackScreen"
  push "/story.sprite"          ; setStart: sprite, image, lines 0..3 (0 is not shown), count
  push "leaf"
  push "-"
  push "Long ago the field was calm."
  push "Then the slimes came."
  push "And a traveller arrived."
  push #4
  call "main_setStart"
  push "/story.sprite"          ; setOver: as setStart; line 1 is shown, no skipping
  push "leaf"
  push "-"
  push "And so the story goes on."
  push #2
  call "main_setOver"
  push #1                       ; toEffect: 1 covers, 0 uncovers
  call "main_toEffect"
  push #0
  call "main_toEffect"
  push "5"                      ; setTeachKey: keys, count, repeat flag
  push #1
  push #0
  call "map_setTeachKey"
  push "Well done. 5 attacks, 7 casts the skill."
  push v49
  push #0
  call "main_say"
  push #1
  call "map_isEnemyRun"
done:
  call "main_return"
  ret
