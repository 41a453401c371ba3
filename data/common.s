; Bank 0's dialog script. Label 0 fills the tables at start-up; label 1 starts a new game.
; gameVars used by the scripts: 10 the entrance of the next stage, 61 the jade was given,
; 62 the gate is open, 64 the ghost is beaten.
@0
setMessage 0 "开始游戏"
setMessage 1 "继续游戏"
setMessage 2 "游戏帮助"
setMessage 3 "退出游戏"
; level: max HP, max stamina, attack, defense, experience needed to leave it
levelStats 0 100 50 10 5 10
levelStats 1 120 55 13 7 30
levelStats 2 140 60 16 9 60
levelStats 3 160 65 19 11 100
levelStats 4 180 70 22 13 150
levelStats 5 200 75 25 15 210
levelStats 6 220 80 28 17 280
levelStats 7 240 85 31 19 360
levelStats 8 260 90 34 21 450
levelStats 9 280 95 37 23 550
levelStats 10 300 100 40 25 660
levelStats 11 320 105 43 27 780
levelStats 12 340 110 46 29 910
levelStats 13 360 115 49 31 1050
levelStats 14 380 120 52 33 1200
levelStats 15 400 125 55 35 1360
levelStats 16 420 130 58 37 1530
levelStats 17 440 135 61 39 1710
levelStats 18 460 140 64 41 1900
levelStats 19 480 145 67 43 2100
; monster: HP, attack, defense, battle sprite (bank 2), 1 when it can't be fled
monsterStats 0 30 12 2 1 0
monsterStats 1 100 25 8 2 1
; item: HP or attack, stamina or defense, kind (0 used up, 1 equipment, 2 no effect), name, text
itemStats 1 30 0 0 "药草" "恢复生命30点"
itemStats 2 0 20 0 "干粮" "恢复体力20点"
itemStats 3 15 0 1 "木剑" "装备后攻击力加15"
itemStats 4 0 10 1 "布甲" "装备后防御力加10"
itemStats 5 0 0 2 "玉佩" "长老的信物"
return
@1
setStage 1
