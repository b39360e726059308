; The map's entry script (new game): the player, the map's people and things, control.
method main
  push #3                       ; setPlayerTo: col, row, no-centre flag
  push #3
  push #0
  call "map_setPlayerTo"
  push "Green Field"
  call "map_showMapName"
  push #1                       ; addNpc: id, sprite, image, talk script, col, row, facing
  push "/npc1.sprite"
  push "actor1"
  push "/map/m1/npc1.s"
  push #8
  push #4
  push #1
  call "map_addNpc"
  push #2                       ; a walker, patrolling three tiles right and back
  push "/npc1.sprite"
  push "actor1"
  push "/map/m1/npc2.s"
  push #13
  push #4
  push #1
  call "map_addNpc"
  push #2                       ; addNpcSaunter: id, route to the point, wait (ticks), count 0 of
  push "L3"                     ; next-point picks: point 0 is the start, reached back by L3
  push #20
  push #0
  call "map_addNpcSaunter"
  push #2                       ; point 1, three tiles right
  push "R3"
  push #20
  push #0
  call "map_addNpcSaunter"
  push #1                       ; addEnemy: kind, id, col, row, facing, own-sprite flag; the id is
  push #1                       ; the kind: one field, which missions count and a save reloads by
  push #16
  push #15
  push #1
  push #0
  call "map_addEnemy"
  push #1
  push #1
  push #19
  push #17
  push #1
  push #0
  call "map_addEnemy"
  push #1
  push #1
  push #15
  push #19
  push #1
  push #0
  call "map_addEnemy"
  push #1                       ; addBox: box index, (unused), script, col, row
  push #0
  push "/map/m1/box1.s"
  push #3
  push #15
  call "map_addBox"
  push #2                       ; addBldg: id (unlike the box: one list), sprite, image, script, x, y, action, depth (pixels)
  push "/bldg.sprite"
  push "box"
  push "/map/m1/shop.s"
  push #80
  push #160
  push #0
  push #160
  call "map_addBldg"
  push #7                       ; wearEquip: kind (7 head, 8 shoes), id, amount
  push #1
  push #0
  call "map_wearEquip"
  push #8
  push #1
  push #0
  call "map_wearEquip"
  push #0                       ; api1_setShortcut: slot (0 = key 7), kind (2 skill), skill id
  push #2
  push #1
  call "map_api1_setShortcut"
  push "/music/m1.mid"
  call "main_loadMusic"
  push #1
  call "map_setControl"         ; input on, view on the player
  call "temp_returnScript"
  ret
