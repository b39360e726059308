; Finish script of the elder's missions (label 12: 0 slimes, 1 herb, 2 done). Mission 1 counts
; the kills; when it is done, mission 2 asks for the herb (kind 3, id 1) unless it is held.
method main
  mov v49 #0
  dec v49
  push #12
  call "event_getLabel"
  mov v40 R
  jeq v40 #2 end
  jne v40 #0 reward
  push #12
  push #1
  call "event_setLabel"
  push #3                       ; getPropNum: kind, id
  push #1
  call "main_getPropNum"
  mov v41 R
  jne v41 #0 reward
  push #2
  push "Herb"
  push "Bring a herb to the elder."
  call "map_addMission"
  push #2                       ; addMissionProp: mission, item id, count
  push #1
  push #1
  call "map_addMissionProp"
  push #2
  push "/map/m1/finish.s"
  call "map_setMissionScript"
  push "Two slimes defeated. Now find a herb."
  push v49
  push #0
  call "main_say"
  ret
reward:
  push #12
  push #2
  call "event_setLabel"
  push #3                       ; removeProp: kind, id, count
  push #1
  push #1
  call "main_removeProp"
  push #200
  call "main_addMoney"
  push #50
  call "map_addExp"
  push #1
  call "map_removeMission"
  push #2
  call "map_removeMission"
  push "Mission complete. The elder gives you 200 gold."
  push v49
  push #0
  call "main_say"
end:
  ret
