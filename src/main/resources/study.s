k = getChar
say $k 0 "想学武功？先和我过几招。"
fight 1 1 $k
say $k 0 "今天就练到这里吧。"
