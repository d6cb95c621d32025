// 脚本引擎初始化: 所有脚本(script预处理、路由replace、emap/ereduce)执行前先执行本文件, 可在这里定义公共函数
var isEmpty = function(s) { return s === null || s === undefined || s === ""; };
