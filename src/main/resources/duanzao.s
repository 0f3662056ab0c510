gotoSmallGame 5
r = getSmallResult
if r < 1 none
say -1 0 "兵器打好了。"
end
:none
say -1 0 "这次没能打成兵器。"
