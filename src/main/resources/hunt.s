gotoSmallGame 0
r = getSmallResult
if r < 1 none
say -1 0 "满载而归！"
end
:none
say -1 0 "今天一无所获。"
