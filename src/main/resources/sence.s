r = getQuestResult 3
if r = 1 quest
if r = 2 quest
end
:quest
s = getSence
if s = 1 ending
end
:ending
drawBlackRect
say 0 0 "京城之中风云突变，|吴茗卷入了一场武林浩劫……"
setQuestResult 3 3
loadEnd 0
