setQuestResult 99 3
r = random 7 8
say 0 0 "wait"
if r = 7 seven
setQuestResult 3 5
end
:seven
setQuestResult 3 $r
end
setQuestResult 3 9
