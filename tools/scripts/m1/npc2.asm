; The walker: one line when touched.
method touch
  mov v49 #0
  dec v49
  push "Nice day for a walk."
  push v49
  push #0
  call "main_say"
  call "main_return"
  ret
