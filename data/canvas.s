; The canvas callbacks: label 0 paint, 1 key pressed, 2 key released.
@0
drawFrame
clearScreen
return
@1
handleKeyInput
return
@2
confirmInput
return
