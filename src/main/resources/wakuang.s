gotoSmallGame 1
r = getSmallResult
if r < 1 none
say -1 0 "挖到了不少矿石。"
end
:none
say -1 0 "什么也没挖到。"
