; Stage 2, the forest. Label 0 places the player and the units; label 1 leads back.
@0
clearUnits 0
setUnitSlot 0 0 2 16 24
setUnitSprite 0 0x10
setUnitPos 0 2 8
setUnitFrame 0 3
setViewPos 0 2
; the slime comes back each time the forest is entered
setUnitSlot 1 4 1 16 24
setUnitSprite 1 0x11
setUnitPos 1 5 5
setUnitAction 1 4
setUnitSlot 2 6 1 16 24
setUnitSprite 2 0x12
setUnitPos 2 9 7
setUnitAction 2 6
ifnot :beaten 64 = 0
; the ghost is two tiles wide
setUnitSlot 3 5 1 32 24
setUnitSprite 3 0x13
setUnitPos 3 5 2
setUnitAction 3 5
:beaten
fadeOut 1
return
@1
fadeIn 0
set 10 1
setStage 1
