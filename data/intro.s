; Logo, then the title menu; ends with 0 to come back to the title, 1 to quit.
@0
fillScreen 0
drawItemIcon 2 24 40
fadeOut 0
sleepUntilResume 1000
fadeIn 0
runSelectionLoop 0
ifnot :continue 0 = 0
resetGameState
startNewGame
runMainGameLoop
end 0
:continue
ifnot :quit 0 = 1
resetGameState
loadOrStart
runMainGameLoop
end 0
:quit
end 1
