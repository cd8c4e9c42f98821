<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Firma de documentos</title></head>
<body>
	<h1>${documento}</h1>
	<p>${doc_label}</p>
	<p style="color: red">${error}</p>
	<form method="post" action="token">
		PIN del token: <input type="password" name="token">
		<button type="submit">Firmar</button>
	</form>
	<p>Versión ${version}</p>
</body>
</html>
