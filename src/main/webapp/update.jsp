<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Actualización</title></head>
<body>
	<p>Se necesita una versión más nueva de la aplicación.</p>
	<a href="${updateURL}">Descargar la nueva versión</a>
</body>
</html>
