gotoSmallGame 6
r = getSmallResult
if r < 1 none
say -1 0 "采到了不少草药。"
end
:none
say -1 0 "一株草药也没采到。"
