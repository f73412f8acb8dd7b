-- スクリプト記事のサンプル
articleMgr:alert("今日のクイズです")
articleMgr:addButton("こたえる", 1)

function onClick_1()
	articleMgr:post("1 : こたえる")
end
