k = getChar
if k = 1 sister
if k = 2 brother
if k = 3 watch
say $k 0 "江湖险恶，少侠多加小心。"
if k < 64 friend
end
:friend
f = getNpcAtt $k "友好度"
if f < 20 done
showSlect "结伴同行？|同行|告辞"
c = getSlect
if c = 0 join
end
:join
addTeam $k
end
:sister
r = getQuestResult 1
if r = 1 farewell
if r = 2 farewell
say 1 0 "师弟，在外面要照顾好自己。"
end
:farewell
say 1 0 "师弟要下山了？这些盘缠你带着。|万师兄说，下山前要和你比试一场。"
changeNpcAtt 0 "金钱" 100
setQuestResult 1 3
addLog 2
addQuest 2
end
:brother
r = getQuestResult 2
if r = 1 dare
if r = 2 dare
say 2 0 "师弟，近来功夫可有长进？"
end
:dare
say 2 0 "师弟，来切磋一下吧，|赢了我才许你下山。"
end
:watch
say 3 0 "万师兄，我们过几招给师弟看看！"
npcFight 3 2
:done
