<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${doc_tittle}</title></head>
<body>
	<h1>${documento}</h1>
	<p>${doc_tittle}</p>
</body>
</html>
