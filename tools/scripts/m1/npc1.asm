; The elder: two lines, a yes/no choice, and the slime mission.
method touch
  mov v49 #0
  dec v49
  push #10                      ; label 10: mission given
  call "event_getLabel"
  mov v40 R
  jne v40 #0 given
  push "Welcome, traveller. Slimes roam the field to the south-east."
  push v49
  push #0
  call "main_say"
  push "They spoil our herbs and scare the children."
  push v49
  push #0
  call "main_say"
  push "Will you help us?"          ; toSelectSay: text, options
  push "Yes,No"
  call "main_toSelectSay"
  call "main_getSelect"
  mov v41 R
  jne v41 #0 refuse
  push "Thank you! Defeat two slimes, then bring me a herb."
  push v49
  push #0
  call "main_say"
  push #1                       ; addMission: id, title, text
  push "Slimes"
  push "Defeat two slimes, then bring a herb to the elder."
  call "map_addMission"
  push #1                       ; addMissionEnemy: mission, enemy kind, count
  push #1
  push #2
  call "map_addMissionEnemy"
  push #1                       ; setMissionScript: mission, finish script
  push "/map/m1/finish.s"
  call "map_setMissionScript"
  push #10                      ; setLabel: index, value
  push #1
  call "event_setLabel"
  call "main_return"
  ret
refuse:
  push "Then take care out there."
  push v49
  push #0
  call "main_say"
  call "main_return"
  ret
given:
  push "The slimes are to the south-east. Good luck."
  push v49
  push #0
  call "main_say"
  call "main_return"
  ret
