k = getChar
say $k 0 "请赐教！"
fight 3 1 $k
r = getFightResult
if r = 0 win
say $k 0 "胜败乃兵家常事，再接再厉。"
end
:win
say $k 0 "好功夫，佩服佩服！"
if k = 2 quest
if k = 3 quest
end
:quest
q = getQuestResult 2
if q = 1 done
if q = 2 done
end
:done
setQuestResult 2 3
changeNpcAtt 0 "声望" 10
getCall 13
getRandomItem
say $k 0 "师父说你已能独当一面，|让你去#1京城#0闯一闯。"
addLog 3
addQuest 3
