; The start: the logo, the music question, then the main menu.
method main
  call "toLogo"
  push #0
  push #0
  push #0
  call "setLogoBgColor"
  push "logo"
  push #40
  push #1001
  call "addImageLogo"
  push #1002
  call "addMusicLogo"
  push "/gamess/menu.s"
  call "toMenu"
  ret
