; Stage 1, the village. Label 0 places the player and the units; 1 to 3 are its trigger tiles.
@0
clearUnits 0
setUnitSlot 0 0 2 16 24
setUnitSprite 0 0x10
ifnot :start 10 = 1
setUnitPos 0 13 10
setUnitFrame 0 2
setViewPos 8 4
goto :units
:start
setUnitPos 0 3 4
setViewPos 0 0
:units
; the elder, the shopkeeper and the gate guard
setUnitSlot 1 1 1 16 24
setUnitSprite 1 0x11
setUnitPos 1 5 2
setUnitAction 1 1
setUnitSlot 2 2 1 16 24
setUnitSprite 2 0x12
setUnitPos 2 12 2
setUnitAction 2 2
setUnitSlot 3 3 1 16 24
setUnitSprite 3 0x13
setUnitFrame 3 4
setUnitAction 3 3
setUnitPos 3 7 5
ifnot :closed 62 = 1
setTileFlag 7 6 0
setUnitPos 3 8 7
:closed
fadeOut 1
return
@1
; the south-east corner leads to the forest
fadeIn 0
set 10 0
setStage 2
@2
showMessageBox 0 "北边是长老家，东边是商店，南门外是森林。"
return
@3
; the gate stays open once the guard has let the player through
ifnot :shut 62 = 1
setTileFlag 7 6 0
:shut
return
